package site.obvoro.common.my.forms.ui;

import cn.cerc.mis.core.AbstractForm;

/**
 * The base of the program's pages: a form of the framework, whose request, response, session, device and
 * signed-in corp and user (getCorpNo, getUserCode) come from AbstractForm and IHandle.
 */
public abstract class CustomForm extends AbstractForm {
}
