/*
 * Keeps a shared map from service name to byte-array processor, changed only inside tasks posted
 * to the dispatcher.
 */
package app.assets;

import com.lorrarix.appupdatecenter.bean.Runnable2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProcessorRegistry {

	/**
	 * A ConcurrentHashMap accepts no null keys or values, so a null service fails in either
	 * branch.
	 */
	public static Map<String, Processor> processors = new ConcurrentHashMap<String, Processor>();

	// Registers the processor for a service on the dispatcher; a null processor unregisters it.
	public static void register(final String service, final Processor p) {
		TaskDispatcher.getInstance().post(new Runnable2<String, Processor>(service, p) {

			@Override
			public void run() {
				// Null means remove, because put with a null value would throw in a
				// ConcurrentHashMap.
				if (mP2 == null) {
					processors.remove(mP1);
				} else {
					processors.put(mP1, mP2);
				}
			}
		}, 0);
	}

	public interface Processor{
		/**
		 * Receives the service name, the action and the raw request bytes, and returns the reply
		 * bytes.
		 */
		public byte[] process(String service, String action, byte[] data);
	}
}
