package de.cm.osm2po.routing;

/**
 * The answer of a routing request: the route's segments or an error.
 */
public class RoutingResult {

	private RoutingResultSegment[] route;
	private int errorLevel;
	private String errorMessage;

	public RoutingResultSegment[] getRoute() {
		return route;
	}

	public void setRoute(RoutingResultSegment[] route) {
		this.route = route;
	}

	/** @return 0 if ok, else the number of the error */
	public int getErrorLevel() {
		return errorLevel;
	}

	public void setErrorLevel(int errorLevel) {
		this.errorLevel = errorLevel;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
