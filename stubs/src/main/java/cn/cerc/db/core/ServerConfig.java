// Stand-in for the summer framework's server settings: this program runs as a production server, so the checks
// that a development server skips are made.
package cn.cerc.db.core;

import org.springframework.stereotype.Component;

@Component
public class ServerConfig {

    public boolean isServerDevelop() {
        return false;
    }
}
