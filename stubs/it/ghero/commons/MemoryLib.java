/*
 * Stand-in for the maker's commons library (it.ghero.commons), which is not served: only the
 * memory report and collection request that the opening-tree builder logs and calls.
 */
package it.ghero.commons;

public final class MemoryLib {

	private static final int MB = 1024 * 1024;
	private static final int BAR_LENGTH = 40;

	private MemoryLib() {
	}

	public static String getMemoryUsage() {
		Runtime runtime = Runtime.getRuntime();
		long used = runtime.totalMemory() - runtime.freeMemory();
		return String.format("Memoria: usata %d MB, allocata %d MB, massima %d MB", used / MB, runtime.totalMemory() / MB, runtime.maxMemory() / MB);
	}

	/**
	 * Barra della memoria usata rispetto alla massima: '#' usata, '+' allocata libera, '.' non
	 * allocata.
	 */
	public static String getMemoryBar() {
		Runtime runtime = Runtime.getRuntime();
		long max = runtime.maxMemory();
		int used = (int) ((runtime.totalMemory() - runtime.freeMemory()) * BAR_LENGTH / max);
		int total = (int) (runtime.totalMemory() * BAR_LENGTH / max);
		return "[" + "#".repeat(used) + "+".repeat(total - used) + ".".repeat(BAR_LENGTH - total) + "]";
	}

	public static void free() {
		System.gc();
	}
}
