package com.zenbelio.connact;

import android.app.Application;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.octo.android.robospice.GoogleHttpClientSpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.exception.CacheLoadingException;
import com.octo.android.robospice.persistence.exception.CacheSavingException;
import com.octo.android.robospice.persistence.file.InFileObjectPersister;
import com.octo.android.robospice.persistence.file.InFileObjectPersisterFactory;

import java.io.File;
import java.io.IOException;

/**
 * Runs the app's GoogleHttpClientSpiceRequests. Their results are cached as JSON files written and
 * read with a Jackson 2 ObjectMapper, which honours the models' Jackson annotations.
 */
public class ConnactSpiceService extends GoogleHttpClientSpiceService {

	@Override
	public CacheManager createCacheManager(Application application) throws CacheCreationException {
		CacheManager cacheManager = new CacheManager();
		cacheManager.addPersister(new JacksonObjectPersisterFactory(application));
		return cacheManager;
	}

	private static class JacksonObjectPersisterFactory extends InFileObjectPersisterFactory {

		private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		JacksonObjectPersisterFactory(Application application) throws CacheCreationException {
			super(application);
		}

		@Override
		public <T> InFileObjectPersister<T> createInFileObjectPersister(Class<T> clazz, File cacheFolder) throws CacheCreationException {
			return new InFileObjectPersister<T>(getApplication(), clazz, cacheFolder) {

				@Override
				protected T readCacheDataFromFile(File file) throws CacheLoadingException {
					try {
						return mapper.readValue(file, getHandledClass());
					} catch (IOException e) {
						throw new CacheLoadingException(e);
					}
				}

				@Override
				public T saveDataToCacheAndReturnData(T data, Object cacheKey) throws CacheSavingException {
					try {
						mapper.writeValue(getCacheFile(cacheKey), data);
						return data;
					} catch (IOException e) {
						throw new CacheSavingException(e);
					}
				}
			};
		}
	}
}
