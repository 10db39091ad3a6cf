package cn.cerc.db.mysql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sytenix.npl.entity.FplDeptEntity;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.LocalSession;

/** The data layer against the real MariaDB: rows written through MysqlQuery, transactions, entities. */
class DataLayerTest {
    private static final String PREFIX = "ZT" + (System.nanoTime() % 100000);
    private static IHandle handle;

    @BeforeAll
    static void start() {
        Application.startContext();
        handle = LocalSession.signedIn();
    }

    @AfterAll
    static void cleanUp() {
        BatchScript bs = new BatchScript(handle);
        bs.add("delete from dept where Code_ like '%s%%'", PREFIX).addSemicolon();
        bs.add("delete from fpl_dept where dept_code_ like '%s%%'", PREFIX);
        bs.exec();
    }

    private static MysqlQuery dept(String code) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s where CorpNo_='%s' and Code_='%s'", "dept", handle.getCorpNo(), code);
        return query.open();
    }

    private static void insertDept(String code, String name) {
        MysqlQuery query = dept(code);
        query.append().setValue("CorpNo_", handle.getCorpNo()).setValue("Code_", code).setValue("Name_", name);
        query.post();
    }

    @Test
    void queryInsertsUpdatesAndDeletesRowsOfItsTable() {
        String code = PREFIX + "A", renamed = PREFIX + "B";
        MysqlQuery query = dept(code);
        assertTrue(query.eof());
        query.append().setValue("CorpNo_", handle.getCorpNo()).setValue("Code_", code).setValue("Name_", "车队'一'");
        query.post();
        assertTrue(query.getInt("UID_") > 0);
        assertFalse(query.getBoolean("Disable_")); // the column default, read back after the insert

        // a joined, filtered query edits its first table by key, even the code itself
        BuildQuery f = new BuildQuery(handle);
        f.byField("d.CorpNo_", handle.getCorpNo());
        f.byLink(new String[] { "d.Code_", "d.Name_" }, "'一'");
        f.byParam(String.format("d.Code_ like '%s%%' or d.Depute_=1", PREFIX));
        f.add("select d.*, 1 as extra_ from %s d", "dept");
        f.setOrderText("order by d.Code_");
        MysqlQuery found = f.open();
        assertEquals(1, found.size());
        found.edit();
        found.setValue("Code_", renamed).setValue("extra_", 2);
        found.post();
        assertTrue(dept(code).eof());
        assertEquals("车队'一'", dept(renamed).getString("Name_"));

        MysqlQuery readonly = new MysqlQuery(handle).add("select * from dept where Code_='%s'", renamed).openReadonly();
        readonly.setValue("Name_", "changed");
        readonly.post();
        readonly.delete();
        assertEquals("车队'一'", dept(renamed).getString("Name_"));

        MysqlQuery again = dept(renamed);
        again.delete();
        assertTrue(again.eof());
        assertTrue(dept(renamed).eof());
    }

    @Test
    void transactionKeepsOnlyWhatWasCommitted() {
        try (Transaction tx = new Transaction(handle)) {
            insertDept(PREFIX + "T1", "rolled back");
            try (Transaction inner = new Transaction(handle)) {
                insertDept(PREFIX + "T2", "joins the outer one");
                inner.commit();
            }
        }
        assertTrue(dept(PREFIX + "T1").eof());
        assertTrue(dept(PREFIX + "T2").eof());

        try (Transaction tx = new Transaction(handle)) {
            insertDept(PREFIX + "T3", "committed");
            tx.commit();
        }
        assertFalse(dept(PREFIX + "T3").eof());
    }

    @Test
    void entityOneFindsByKeyWithinTheCorpAndInsertsOrUpdates() {
        String code = PREFIX + "E";
        EntityOne<FplDeptEntity> one = EntityOne.open(handle, FplDeptEntity.class, code);
        assertTrue(one.isEmpty());
        one.orElseInsert(item -> {
            item.setDeptCode_(code);
            item.setFleet_(true);
            item.setAffiliatedType_(FplDeptEntity.AffiliatedType.挂靠.ordinal());
        });
        assertEquals(handle.getCorpNo(), one.dataSet().getString("corp_no_"));

        one = EntityOne.open(handle, FplDeptEntity.class, new String[] { code });
        assertTrue(one.isPresent());
        assertTrue(one.get().getCaptain_user_code_().isEmpty()); // the column default '' counts as none
        one.update(item -> {
            item.setContacts_("张三");
            item.setCaptain_user_code_("CAP00001");
        });
        one = EntityOne.open(handle, FplDeptEntity.class, code);
        assertEquals("CAP00001", one.get().getCaptain_user_code_().orElse(""));
        assertEquals("张三", one.dataSet().getString("contacts_"));
        assertEquals(1, one.dataSet().getInt("affiliated_type_"));

        IHandle otherCorp = new LocalSession("999999", "99999901", "other");
        assertTrue(EntityOne.open(otherCorp, FplDeptEntity.class, code).isEmpty());
        assertTrue(EntityOne.open(handle, FplDeptEntity.class, where -> where.eq("contacts_", "张三")
                .eq("dept_code_", code)).isPresent());
    }
}
