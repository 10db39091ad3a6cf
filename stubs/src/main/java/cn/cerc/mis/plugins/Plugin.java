// Stand-in for the summer framework's mark of a plugin: a Spring bean that adds work to a service or page.
package cn.cerc.mis.plugins;

public interface Plugin {
}
