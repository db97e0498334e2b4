package dhq.cloudcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dhq.common.util.ApplicationBase;
import dhq.common.util.PathUtil;
import standin.StandIns;

/** The support screen: the logs and crash reports zipped, sent to the server's drop box, then the support mail. */
@RunWith(RobolectricTestRunner.class)
public class SendMSGTest {
    @Test
    public void sendingZipsLogsAndCrashesUploadsThemAndMailsSupport() throws Exception {
        StandIns servers = Host.servers();
        String user = "logs" + System.nanoTime() % 100000000;
        new java.net.URL("http://localhost:8765/api/Signup?username=" + user + "&password=secret1&email=" + user + "%40mail.example")
                .openStream().close();
        assertTrue(ApplicationBase.getInstance().apiUtil.Login(user, "secret1").Result);
        new File(PathUtil.GetAppPrivatePath() + "logfile").mkdirs();
        new File(PathUtil.GetAppPrivatePath() + "crash").mkdirs();
        Files.write(new File(PathUtil.GetAppPrivatePath() + "logfile/app.log").toPath(), "upload started".getBytes());
        Files.write(new File(PathUtil.GetAppPrivatePath() + "crash/crash1.txt").toPath(), "stack".getBytes());

        SendMSG screen = Robolectric.buildActivity(SendMSG.class).setup().get();
        screen.findViewById(R.id.support_sendlog).performClick();
        EditText text = screen.findViewById(R.id.contentMSG);
        text.setText("short");
        screen.findViewById(R.id.sendMsg).performClick();
        text.setText("The camera stops uploading after an hour, every time since the update.");
        screen.findViewById(R.id.sendMsg).performClick();
        int mails = servers.state.mails.size();
        Host.waitFor(() -> servers.state.mails.size() > mails && text.getText().length() == 0, 30000);

        File[] folders = new File(servers.dataDir, "logs-u" + StandIns.account(user).id).listFiles();
        assertEquals(1, folders.length);
        assertTrue(folders[0].getName().startsWith(user + "_") && folders[0].getName().endsWith("_cc"));
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(new File(folders[0], "log.zip"))) {
            for (ZipEntry e : Collections.list(zip.entries())) names.add(e.getName());
        }
        assertTrue(names.toString(), names.contains("logfile/app.log") && names.contains("crash/crash1.txt"));
        String[] mail = servers.state.mails.get(servers.state.mails.size() - 1);
        assertEquals("support@vendor.example", mail[0]);
        assertTrue(mail[2].contains("The camera stops uploading") && mail[2].contains(folders[0].getName() + "\\log.zip"));
    }
}
