// Stand-in for the summer framework's page: what a form method hands back for the host to write out.
package cn.cerc.mis.core;

import java.io.IOException;

import jakarta.servlet.ServletException;

public interface IPage {
    IForm getForm();

    /** Writes the page to the form's response; a returned text, if any, is written by the host. */
    String execute() throws ServletException, IOException;
}
