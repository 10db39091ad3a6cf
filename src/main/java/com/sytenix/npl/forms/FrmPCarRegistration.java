package com.sytenix.npl.forms;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import java.util.HashMap;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.other.excel.IimportExcel;
import site.obvoro.common.admin.services.cache.OurInfoList;
import site.obvoro.common.my.forms.ui.CustomForm;
import site.obvoro.common.my.forms.ui.config.ImageConfig;

/**
 * Form that manages vehicle registration data.
 */
@Webform(module = "FrmCarManager", name = "车辆资料管理", group = MenuGroupEnum.基本设置)
@Description("车辆管理基本信息")
@Component
@Permission("logistics.data.car")
@Scope("prototype")
public class FrmPCarRegistration extends CustomForm implements IimportExcel {
    /**
     * Injected only when Spring creates this form; an instance built with new leaves this field
     * null.
     */
    @Autowired
    private OurInfoList ourInfoList;
    /**
     * Both maps start empty and are instance fields, so with prototype scope each form instance
     * Spring creates gets its own copies.
     */
    public Map<String, String> carTypeMap = new HashMap<>(); //车辆类型
    public Map<String, String> energyMap = new HashMap<>(); // 动力来源
    @Autowired
    private ImageConfig imageConfig;
}
