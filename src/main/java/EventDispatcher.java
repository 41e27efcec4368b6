/*
 * Runs its own thread, started by the constructor, which takes queued XmlNode objects in arrival
 * order and passes each to the listener's onResult, yielding while the queue is empty. shutdown
 * clears the flag the loop checks, and onError stops the loop before reporting the error.
 */
import java.util.Vector;

public class EventDispatcher extends Thread {

	private TaskListener listener = null;
	private Vector queue = new Vector();
	private volatile boolean running;

	public EventDispatcher() {
		this.start();
	}

	public void setListener(TaskListener listener) {
		this.listener = listener;
	}

	public void enqueue(XmlNode node) {
		queue.addElement(node);
	}

	public void run() {
		running = true;
		while (running) {
			while (queue.size() == 0) {
				if (!running)
					return;
				try {
					Thread.yield();
				} catch (Exception e) {
				}
			}
			// The head is read before it is removed, so nodes reach the listener in enqueue order.
			XmlNode node = (XmlNode) queue.elementAt(0);
			queue.removeElementAt(0);
			if (listener != null)
				listener.onResult(node);
		}
	}

	public void shutdown() {
		running = false;
	}

	public void onError(Exception e) {
		shutdown();
		if (listener != null)
			listener.onError(e);
	}

	public void signalStreamOpened() {
		if (listener != null)
			listener.onStreamOpened();
	}
}
