// Stand-in for the summer framework's display modes of a block: always shown, hidden until asked for, shown but may be hidden.
package cn.cerc.ui.core;

public enum ViewDisplay {
    默认显示, 默认隐藏, 选择显示;
}
