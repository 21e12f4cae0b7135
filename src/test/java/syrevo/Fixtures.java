package syrevo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * Test helpers: small lexicon folders, and a reset of the state that LexiconManager, the shared
 * indexes and the word caches keep for the whole JVM.
 */
public final class Fixtures {

	public static final String WORDS = "the\nten\nword\nworld\nwood\n";

	public static void reset() throws Exception {
		Field instance = LexiconManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Field indexes = SyreVoDictionaryLocal.class.getDeclaredField("cache");
		indexes.setAccessible(true);
		((Map) indexes.get(null)).clear();
		CacheRegistry.reset();
		Diagnostics.clear();
	}

	public static File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	public static String read(File file) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
