package com.sytenix.npl.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

/**
 * Drivers' pictures: uploaded and read as FrmEnclosure does.
 */
@Webform(module = "FrmCarManager", name = "司机附件", group = MenuGroupEnum.日常操作)
@Permission("users")
@Component
@Scope("prototype")
public class FrmDriverEnclosure extends FrmEnclosure {
}
