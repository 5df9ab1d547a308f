package me.server.antifreecam;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class UpdateCheckerTest {

    @Test
    void startWarnsOfAnotherVersionAndReportsItsOwn() throws Exception {
        // The expected version is read from the fabric.mod.json on the class path, the same file
        // the loader reads.
        String version = JsonParser.parseReader(new InputStreamReader(getClass().getResourceAsStream("/fabric.mod.json")))
                .getAsJsonObject().get("version").getAsString();
        try (TestServer service = TestServer.process(TestServer.folder("service", null), "standin.UpdateService", "9.9.9", "0")) {
            // The service prints its base URL, which the config extends with latest and report.
            String url = service.await("Update service at ").replaceAll(".* at ", "");
            Path dir = TestServer.folder("update",
                    "{\"updateCheckUrl\": \"" + url + "latest\", \"versionReportUrl\": \"" + url + "report\"}");
            try (TestServer server = TestServer.process(dir)) {
                assertTrue(server.await("Version 9.9.9 is available").contains("runs " + version + "."));
            }
            assertTrue(service.await("report: ").endsWith("{\"id\":\"antifreecam\",\"version\":\"" + version + "\"}"));
        }
    }
}
