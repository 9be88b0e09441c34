package eg.netflow.flow.analyzer;

/**
 * The kinds of component an exporter is managed as. The names are used as text in settings keys.
 */
public enum ComponentType {
	NETFLOW,
	HDX_APPFLOW,
	WEB_APPFLOW
}
