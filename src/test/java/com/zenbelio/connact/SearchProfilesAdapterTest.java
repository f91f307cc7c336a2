package com.zenbelio.connact;

import android.view.View;
import android.widget.TextView;

import com.androidquery.util.Constants;
import com.zenbelio.connact.adapters.SearchProfilesAdapter;
import com.zenbelio.connact.model.EventProfile;
import com.zenbelio.connact.model.Model;
import com.zenbelio.connact.model.Profile;
import com.zenbelio.connact.model.factory.ProfileFactory;
import com.octo.android.robospice.SpiceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SearchProfilesAdapterTest {

	private final AppHost host = new AppHost();
	private final SpiceManager spiceManager = new SpiceManager(ConnactSpiceService.class);

	@After
	public void tearDown() {
		spiceManager.shouldStop();
		host.close();
	}

	@Test
	public void filtersByNameOrHeadlineAndRowsShowTheProfile() throws Exception {
		host.startBackend();
		spiceManager.start(RuntimeEnvironment.getApplication());
		GlobalState.getInstance().setLoggedOnUser(ProfileFactory.getItem("{\"id\":1,\"lastName\":\"Jansen\"}"));
		List<Model> items = new ArrayList<Model>();
		for (String json : new String[] {
				"{\"id\":2,\"firstName\":\"Bram\",\"lastName\":\"de Vries\",\"headline\":\"Backend developer\",\"pictureUrl\":\"http://localhost:1/b.png\"}",
				"{\"id\":3,\"firstName\":\"Carla\",\"lastName\":\"Smit\",\"headline\":\"Marketing manager\"}"}) {
			Profile profile = ProfileFactory.getItem(json);
			EventProfile eventProfile = new EventProfile(1, profile.getUserId());
			// Bram's row was never shown, so his stored profile is not attached yet; Carla's is
			// attached but not stored.
			if (profile.getUserId() == 2) profile.save(); else eventProfile.setProfile(profile);
			items.add(eventProfile);
		}
		SearchProfilesAdapter adapter = new SearchProfilesAdapter(spiceManager, RuntimeEnvironment.getApplication(), null, null, items);

		adapter.filter("DEVELOPER");
		assertEquals(1, adapter.getCount());
		adapter.filter("la sm");
		assertEquals(3, ((EventProfile) adapter.getItem(0)).getUserId());
		adapter.filter("nobody");
		assertEquals(0, adapter.getCount());
		adapter.filter("");
		assertEquals(2, adapter.getCount());

		// A stored profile shows at once; one not stored shows "Loading" until the backend has it.
		View stored = adapter.getView(0, null, null);
		assertEquals("Bram de Vries", text(stored, R.id.name));
		assertEquals("Backend developer", text(stored, R.id.heading));
		assertEquals("http://localhost:1/b.png", stored.findViewById(R.id.image).getTag(Constants.TAG_URL));
		// A row recycled for a stored profile while its own fetch runs keeps that profile.
		View recycled = adapter.getView(0, adapter.getView(1, null, null), null);
		final View fetched = adapter.getView(1, null, null);
		assertEquals("Loading", text(fetched, R.id.name));
		host.idleUntil(() -> "Carla Smit".equals(text(fetched, R.id.name)));
		assertEquals("Marketing manager", text(fetched, R.id.heading));
		assertEquals("Bram de Vries", text(recycled, R.id.name));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
