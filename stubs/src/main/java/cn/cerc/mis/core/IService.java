// Stand-in for the summer framework's mark of a service class whose methods take (IHandle, DataRow|DataSet).
package cn.cerc.mis.core;

public interface IService {
}
