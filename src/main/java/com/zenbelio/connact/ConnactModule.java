package com.zenbelio.connact;

import com.zenbelio.connact.services.ChatMessageService;
import com.zenbelio.connact.services.ChatMessageServiceImpl;
import com.zenbelio.connact.services.ConnactionService;
import com.zenbelio.connact.services.ConnactionServiceImpl;
import com.zenbelio.connact.services.EventProfileService;
import com.zenbelio.connact.services.EventProfileServiceImpl;
import com.zenbelio.connact.services.EventService;
import com.zenbelio.connact.services.EventServiceImpl;
import com.zenbelio.connact.services.LoginService;
import com.zenbelio.connact.services.LoginServiceImpl;
import com.zenbelio.connact.services.ProfileService;
import com.zenbelio.connact.services.ProfileServiceImpl;
import com.zenbelio.connact.services.PushClientRegistrationService;
import com.zenbelio.connact.services.PushClientRegistrationServiceImpl;
import com.google.inject.AbstractModule;

import de.greenrobot.event.EventBus;

/**
 * RoboGuice bindings, listed in the roboguice_modules resource.
 */
public class ConnactModule extends AbstractModule {

	@Override
	protected void configure() {
		bind(ChatMessageService.class).to(ChatMessageServiceImpl.class);
		bind(ConnactionService.class).to(ConnactionServiceImpl.class);
		bind(EventProfileService.class).to(EventProfileServiceImpl.class);
		bind(EventService.class).to(EventServiceImpl.class);
		bind(LoginService.class).to(LoginServiceImpl.class);
		bind(ProfileService.class).to(ProfileServiceImpl.class);
		bind(PushClientRegistrationService.class).to(PushClientRegistrationServiceImpl.class);
		// The code posts both on the injected bus and on EventBus.getDefault(): they are one bus.
		bind(EventBus.class).toInstance(EventBus.getDefault());
	}
}
