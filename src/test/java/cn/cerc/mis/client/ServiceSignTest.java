package cn.cerc.mis.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Strict;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LocalSession;
import jakarta.persistence.Column;
import site.obvoro.common.sign.FplServices;

/** The rules of a service call: input checked against the entity's @Column, exceptions as failed results. */
class ServiceSignTest {
    private static IHandle handle;

    public static class StrictHead {
        @Column(name = "名称", length = 4, nullable = false)
        String Name_;
    }

    @Strict(false)
    public static class LooseHead extends StrictHead {
    }

    @BeforeAll
    static void start() {
        Application.startContext();
        handle = LocalSession.signedIn();
    }

    private static String refused(Class<?> clazz, DataRow row) {
        return assertThrows(DataValidateException.class, () -> CustomEntityService.toEntity(clazz, row)).getMessage();
    }

    @Test
    void inputRules() throws Exception {
        assertEquals("名称 不允许为空", refused(StrictHead.class, new DataRow()));
        assertEquals("名称 长度不能超过 4", refused(StrictHead.class, DataRow.of("Name_", "12345")));
        assertEquals("不支持的字段：Other_", refused(StrictHead.class, DataRow.of("Name_", "ab", "Other_", 1)));
        assertEquals("ab", CustomEntityService.toEntity(LooseHead.class, DataRow.of("Name_", "ab", "Other_", 1)).Name_);

        // through a sign: the column's name attribute in the message, an exception as a failed dataOut
        ServiceSign longName = FplServices.SvrDeptBase.append.callLocal(handle,
                DataRow.of("Name_", "名".repeat(31), "Depute_", false, "fleet_", true));
        assertEquals("部门名称 长度不能超过 30", longName.message());
        ServiceSign thrown = FplServices.SvrDept.downloadDeptInfo.callLocal(handle, new DataRow());
        assertTrue(thrown.isFail());
        assertEquals(0, thrown.dataOut().state());
        assertEquals("车队名称或车队编号不允许为空", thrown.message());
        assertThrows(ServiceExecuteException.class, thrown::elseThrow);
        assertEquals("部门代码 不允许为空", new ServiceSign("SvrDept.downloadSingle").callLocal(handle, new DataRow()).message());
        assertEquals("服务 SvrNone.x 不存在", new ServiceSign("SvrNone.x").callLocal(handle, new DataRow()).message());
    }
}
