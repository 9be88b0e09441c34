package eg.netflow.utils;

/**
 * A named thread that runs exec() and logs what ends it, so that no thread dies silently.
 * obj is the object the subclass works on.
 */
public abstract class ServiceThread extends Thread {

	protected Object obj;
	private String description;

	public ServiceThread(Object obj, String description, String name) {
		super(name);
		this.obj = obj;
		this.description = description;
	}

	public abstract void exec() throws Throwable;

	public void run() {
		Util.logToErrorFile("INFO", getName(), description);
		try {
			exec();
		}
		catch (Throwable t) {
			Util.logToErrorFile("ERROR", getName(), description + " ended: " + t);
			t.printStackTrace();
		}
	}
}
