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
	
	public MlgBidiRouter() {
		forwardRouter = new MlgRevRouter().setReverse(false);
		reverseRouter = new MlgRevRouter().setReverse(true);
	}
	
	@Override
	public int[] findPath(Graph graph, int sourceId, int targetId, float maxCost, Properties params) {
		
		if (!graph.isSupported(8)) {
			throw new IllegalStateException("Graph does not support reverse routing");
		}
		
		MlgRevRouter fr = forwardRouter;
		fr.init(graph, sourceId, targetId, maxCost, params);
		final int[] frWgb = fr.getWgb();
		
		MlgRevRouter rr = reverseRouter;
		rr.init(graph, targetId, sourceId, maxCost, params);
		final int[] rrWgb = rr.getWgb();
		
		int vertexId = 0;
		
		double frCost = 0.0;
		double rrCost = 0.0;
		while(true) {
			
			if (frCost <= rrCost) {
				vertexId = fr.expandNext();
				if (vertexId == 0 || rrWgb[vertexId] < 0) {
					break;
				}
				frCost = fr.getExpansion();
			}
			
			if (rrCost <= frCost) {
				vertexId = rr.expandNext();
				if (vertexId == 0 || frWgb[vertexId] < 0) {
					break;
				}
				rrCost = rr.getExpansion();
			}
		}

		if (vertexId != 0 && vertexId != sourceId) {
			int fromEdgeIdx = frWgb[vertexId] & 0x7fffffff;
			int toEdgeIdx = rrWgb[vertexId] & 0x7fffffff;
			int noTurnAt = graph.isTurnRestricted(fromEdgeIdx, toEdgeIdx);
			if (noTurnAt != 0) {
				log.debug("Junction at VertexId " + vertexId + " is turn restricted.");
			}
		}
		log.debug("Junction VertexId is " + vertexId);
		
		if (0 == vertexId) {
			return null;
		}

		return makePath(vertexId);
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
