package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;

import java.util.Properties;

/**
 * Combines two routers and returns a path, if paths meet at a vertex...
 * 
 */
public class MlgBidiRouter implements SingleTargetRouter {
	
	private MlgRevRouter forwardRouter;
	private MlgRevRouter reverseRouter;
	
	private Log log = new Log();
	
	// cheapest meeting of both searches so far: vertex, wgbs on both sides, path-costs
	private Graph graph;
	private boolean ignoreRestrictions;
	private int junctionId, frJunctionWgb, rrJunctionWgb;
	private double junctionCost;
	
	public MlgBidiRouter() {
		forwardRouter = new MlgRevRouter().setReverse(false);
		reverseRouter = new MlgRevRouter().setReverse(true);
	}
	
	@Override
	public int[] findPath(Graph graph, int sourceId, int targetId, float maxCost, Properties params) {
		
		if (!graph.isSupported(Graph.SUPPORT_REVERSE)) {
			throw new IllegalStateException("Graph does not support reverse routing");
		}
		
		MlgRevRouter fr = forwardRouter;
		fr.init(graph, sourceId, targetId, maxCost, params);
		final int[] frWgb = fr.getWgb();
		
		MlgRevRouter rr = reverseRouter;
		// The reverse search starts at targetId and aims at sourceId.
		rr.init(graph, targetId, sourceId, maxCost, params);
		final int[] rrWgb = rr.getWgb();
		
		// Both searches are initialized first, since makePath reads their state even for the empty
		// path.
		if (sourceId == targetId) {
			return makePath(sourceId); // empty path
		}
		
		this.graph = graph;
		ignoreRestrictions = null != params && Boolean.valueOf(params.getProperty("ignoreRestrictions", "false"));
		junctionId = 0;
		frJunctionWgb = rrJunctionWgb = -1;
		// Starting at maxCost means meetings costing maxCost or more are never kept.
		junctionCost = maxCost;
		
		// path-costs of the settled vertices
		final double[] frCosts = new double[frWgb.length];
		// Filled only for vertices that side has settled, and read only for those.
		final double[] rrCosts = new double[rrWgb.length];
		
		// the target may be queued by the forward search already
		if (frWgb[targetId] > 0) meet(targetId, fr.getQueuedEdgeIdx(targetId) | 0x80000000, -1, fr.getQueuedCost(targetId));
		
		int vertexId = 0;
		
		double frCost = 0.0;
		double rrCost = 0.0;
		while(frCost + rrCost < junctionCost) { // until no cheaper meeting is left
			
			// The cheaper side expands. On a tie, both expand in the same round.
			if (frCost <= rrCost) {
				vertexId = fr.expandNext();
				// 0 means this side's queue is exhausted; the meeting kept so far, if any, is
				// used.
				if (vertexId == 0) {
					break;
				}
				frCost = frCosts[vertexId] = fr.getExpansion();
				// the reverse search may have settled (< 0) or queued (> 0) it
				int wgb = rrWgb[vertexId];
				if (wgb < 0) meet(vertexId, frWgb[vertexId], wgb, frCost + rrCosts[vertexId]);
				// A queued edge gets the high bit, the settled form, so the path can run through
				// an edge not yet settled.
				if (wgb > 0) meet(vertexId, frWgb[vertexId], rr.getQueuedEdgeIdx(vertexId) | 0x80000000, frCost + rr.getQueuedCost(vertexId));
			}
			
			if (rrCost <= frCost) {
				vertexId = rr.expandNext();
				if (vertexId == 0) {
					break;
				}
				rrCost = rrCosts[vertexId] = rr.getExpansion();
				// the forward search may have settled (< 0) or queued (> 0) it
				int wgb = frWgb[vertexId];
				if (wgb < 0) meet(vertexId, wgb, rrWgb[vertexId], rrCost + frCosts[vertexId]);
				if (wgb > 0) meet(vertexId, fr.getQueuedEdgeIdx(vertexId) | 0x80000000, rrWgb[vertexId], rrCost + fr.getQueuedCost(vertexId));
			}
		}

		// join both searches at the junction
		vertexId = junctionId;
		// The kept meeting's edges replace what the searches left at the junction, so both halves
		// are built through that meeting.
		frWgb[vertexId] = frJunctionWgb;
		rrWgb[vertexId] = rrJunctionWgb;
		log.debug("Junction VertexId is " + vertexId);
		
		if (0 == vertexId) {
			return null;
		}

		return makePath(vertexId);
	}

	/**
	 * Keeps the meeting at vertexId with these wgbs (-1 at source or target),
	 * if it is the cheapest so far and the turn there is allowed.
	 */
	private void meet(int vertexId, int frWgb, int rrWgb, double cost) {
		// Only a strictly cheaper meeting replaces the kept one.
		if (cost >= junctionCost) {
			return;
		}
		// A -1 side is the source or target itself and has no edge, so there is no turn to check.
		if (!ignoreRestrictions && frWgb != -1 && rrWgb != -1) {
			int fromEdgeIdx = frWgb & 0x7fffffff;
			int toEdgeIdx = rrWgb & 0x7fffffff;
			int noTurnAt = graph.isTurnRestricted(fromEdgeIdx, toEdgeIdx);
			if (noTurnAt != 0) {
				log.debug("Junction at VertexId " + vertexId + " is turn restricted.");
				return;
			}
		}
		junctionId = vertexId;
		frJunctionWgb = frWgb;
		rrJunctionWgb = rrWgb;
		junctionCost = cost;
	}

	@Override
	public int[] findPath(OverlayGraph overlayGraph, int sourceId, int targetId, float maxCost, Properties params) {
		return findPath(overlayGraph.getGraph(), sourceId, targetId, maxCost, params);
	}
	
	@Override
	public void setLog(Log log) {
		this.log = log;
		forwardRouter.setLog(log);
		reverseRouter.setLog(log);
	}
	
	@Override
	public int[] getVisited() {
		
		final int[] fwdVisited = forwardRouter.getVisited();
		final int[] revVisited = reverseRouter.getVisited();
		
		// Not deduplicated: a vertex reached by both searches may appear twice.
		final int[] visited = new int[fwdVisited.length + revVisited.length];
		
		System.arraycopy(fwdVisited, 0, visited, 0, fwdVisited.length);
		System.arraycopy(revVisited, 0, visited, fwdVisited.length, revVisited.length);
		
		return visited;
	}
	
	private int[] makePath(int junctionId) {
		final int[] fwdPath = forwardRouter.makePath(junctionId);
		final int[] revPath = reverseRouter.makePath(junctionId);
		
		final int[] path = new int[fwdPath.length + revPath.length];
		
		System.arraycopy(fwdPath, 0, path, 0, fwdPath.length);
		System.arraycopy(revPath, 0, path, fwdPath.length, revPath.length);
		
		return path;
	}
	
	@Override
	public void reset() {
		forwardRouter.reset();
		reverseRouter.reset();
	}
}
