package dhq.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dhq.common.util.LocalResource;

@RunWith(RobolectricTestRunner.class)
public class LocalResourceTest {

    /** App.onCreate fills LocalResource; the names resolve to the ids of the first commit's R.java, and those ids load. */
    @Test
    public void namesFromAppStartResolveToTheFirstCommitsIds() {
        LocalResource res = LocalResource.getInstance();
        assertEquals(Integer.valueOf(2131821000), res.GetStringID("login_invalidinfo"));
        assertEquals(Integer.valueOf(2131492935), res.GetLayoutID("login"));
        assertEquals(Integer.valueOf(2131296659), res.GetIDID("login_username"));

        assertEquals(RuntimeEnvironment.getApplication().getString(2131821000), res.GetString("login_invalidinfo"));
        View login = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(res.GetLayoutID("login"), null);
        assertNotNull(login.findViewById(res.GetIDID("login_username")));
    }
}
