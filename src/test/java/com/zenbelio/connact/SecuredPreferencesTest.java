package com.zenbelio.connact;

import android.app.Application;

import com.zenbelio.connact.model.Profile;
import com.zenbelio.connact.repository.SecuredSharedPreferences;
import com.zenbelio.connact.services.LoginService;
import com.zenbelio.connact.services.LoginServiceImpl;
import com.zenbelio.connact.services.ServiceCallBothResultsResultListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SecuredPreferencesTest {

	@Test
	public void valuesReadBackButAreStoredObscured() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SecuredSharedPreferences prefs = new SecuredSharedPreferences(app);
		assertFalse(prefs.isFullVersion());
		assertEquals(-1, prefs.getLastEvent());
		prefs.setFullVersion(true);
		prefs.setLastEvent(5);
		String login = "{\"id\":3,\"firstName\":\"Carla\",\"lastName\":\"Smit\",\"headline\":\"Marketing manager\"}";
		prefs.edit().putString(LoginServiceImpl.SETTING_USER_JSON, login).commit();

		assertTrue(GlobalState.getInstance().isFullVersion());
		assertEquals(5, new SecuredSharedPreferences(app).getLastEvent());
		final Profile[] restored = new Profile[1];
		RoboGuice.getInjector(app).getInstance(LoginService.class).getPreviousLoggedOnProfile(null,
				new ServiceCallBothResultsResultListener<Profile>() {
					@Override
					public void onRequestSuccess(Profile profile) {
						restored[0] = profile;
					}
				});
		assertEquals("Carla Smit", restored[0].getFullName());

		// The plain preferences, and their file, hold the keys but none of the values.
		Map<String, ?> plain = app.getSharedPreferences(SecuredSharedPreferences.SECRET_PREFS_FILE_NAME, 0).getAll();
		assertEquals(3, plain.size());
		for (Object value : plain.values()) {
			assertFalse(String.valueOf(value), value.equals("true") || value.equals("5") || value.toString().contains("Carla"));
		}
		File file = new File(app.getDataDir(), "shared_prefs/" + SecuredSharedPreferences.SECRET_PREFS_FILE_NAME + ".xml");
		String onDisk = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(onDisk, onDisk.contains("lastEvent"));
		assertFalse(onDisk, onDisk.contains("Carla") || onDisk.contains(">true<") || onDisk.contains(">5<"));
	}
}
