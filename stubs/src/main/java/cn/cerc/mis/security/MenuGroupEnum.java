// Stand-in for the summer framework's menu groups that pages are listed under.
package cn.cerc.mis.security;

public enum MenuGroupEnum {
    日常操作, 基本设置
}
