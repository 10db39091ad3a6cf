// Stand-in for the summer framework's empty entity: the type of a part of a service's input or output that holds nothing.
package cn.cerc.mis.ado;

public class EmptyEntity extends CustomEntity {
}
