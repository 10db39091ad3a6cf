// Stand-in for the summer framework's JSON page: what a form method answers a script with, written as JSON.
package cn.cerc.mis.core;

import java.io.IOException;

import com.google.gson.Gson;

import cn.cerc.ui.page.ResultMessage;

public class JsonPage implements IPage {
    private final IForm form;
    private Object data;

    public JsonPage(IForm form) {
        this.form = form;
    }

    @Override
    public IForm getForm() {
        return form;
    }

    /** Answers {"result": result, "message": message}. */
    public JsonPage setResultMessage(boolean result, String message) {
        this.data = new ResultMessage(result, message);
        return this;
    }

    @Override
    public String execute() throws IOException {
        form.getResponse().setContentType("application/json;charset=UTF-8");
        form.getResponse().getWriter().write(new Gson().toJson(data));
        return null;
    }
}
