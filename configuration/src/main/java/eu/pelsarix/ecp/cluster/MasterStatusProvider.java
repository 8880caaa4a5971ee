package eu.pelsarix.ecp.cluster;

/**
 * Tells whether this instance is the master of its component.
 */
public interface MasterStatusProvider {

	/**
	 * The reload job asks this on each detected change, not once at start.
	 */
	boolean isMaster();
}
