package unnamed;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** Gives each test a folder for its servers and stops them, with their async writes, afterwards. */
abstract class ServerTestBase {
    @TempDir
    Path dir;
    private final List<ServerHarness> servers = new ArrayList<>();

    ServerHarness start(Path folder, String config) throws Exception {
        ServerHarness s = new ServerHarness(folder, config);
        servers.add(s);
        return s;
    }

    ServerHarness start(String config) throws Exception {
        return start(dir, config);
    }

    @AfterEach
    void stopServers() {
        servers.forEach(ServerHarness::stop);
    }
}
