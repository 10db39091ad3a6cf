// Stand-in for the summer framework's result of a service method of the form IStatus f(DataSet in, DataSet out).
package cn.cerc.mis.core;

public interface IStatus {
    int getState();

    String getMessage();
}
