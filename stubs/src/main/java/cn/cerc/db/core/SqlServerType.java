// Stand-in for the summer framework's kinds of SQL server; this program keeps its tables in MySQL (MariaDB).
package cn.cerc.db.core;

public enum SqlServerType {
    Mysql;
}
