package eg.netflow.flow.packets.v9;

import java.util.Hashtable;

/**
 * The v9 templates of every router, keyed by router and template id.
 */
public class TemplateManager {

	private static TemplateManager templateManager = new TemplateManager();
	private Hashtable<String, Template> templates = new Hashtable<String, Template>();

	public static TemplateManager getTemplateManager() {
		return templateManager;
	}

	/**
	 * Parses the template record at offset; it replaces an earlier one with the same id.
	 */
	public void acceptTemplate(String routerIP, byte[] buf, int offset) {
		Template template = new Template(routerIP, buf, offset);
		templates.put(routerIP + "_" + template.getTemplateId(), template);
	}

	public Template getTemplate(String routerIP, int id) {
		return templates.get(routerIP + "_" + id);
	}
}
