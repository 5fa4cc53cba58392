/*
 * Saves and restores a named UI state string for each graph. "st" stores the tspState parameter
 * under a key built from tspStateName and the graph id, and "rt" returns the value stored under
 * that key. Both return plain text, and any other command returns null.
 */
package de.cm.osm2po.service.handlers;

import de.cm.osm2po.Config;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.service.ServiceHandler;
import de.cm.osm2po.service.ServiceHelpers;
import de.cm.osm2po.service.ServiceResourcesChecker;
import de.cm.osm2po.service.ServiceResponse;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

public class StateHandler implements ServiceHandler {

  @Override
  public ServiceResponse handle(String cmd, Config config, Graph graph,
      Properties request, ServiceResourcesChecker resc) throws Exception {
    byte[] response = null;

    if ("st".equals(cmd)) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
      
      String tspStateName = request.getProperty("tspStateName");
      // For example, name "tour1" on graph 7 gives key "tour1-7"; a missing name turns into
      // "null-7" through string concatenation.
      String tspStateKey = tspStateName + "-" + graph.getGraphId();
      // If tspState is absent, the empty JSON-style list "[]" is saved.
      String tspStateVal = request.getProperty("tspState", "[]");
      ServiceHelpers.saveUiState(tspStateKey, tspStateVal);

      // The reply is a comment-style confirmation line, not the saved value itself.
      baos.write(("#'" + tspStateName + "' saved.").getBytes(Utils.UTF8));
      response = baos.toByteArray();

    } else if ("rt".equals(cmd)) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);

      String tspStateName = request.getProperty("tspStateName");
      String tspStateKey = tspStateName + "-" + graph.getGraphId();
      String tspStateVal = ServiceHelpers.loadUiState(tspStateKey);

      // A name with no saved state for this graph raises ERR_NO_DATA_FOUND naming both the state
      // and the graph.
      if (null == tspStateVal)
        throw new ServiceException(ErrorEnum.ERR_NO_DATA_FOUND,
            "'" + tspStateName + "' Graph: " + graph.getGraphId());
      
      baos.write(tspStateVal.getBytes(Utils.UTF8));
      response = baos.toByteArray();
    }

    // response stays null only when the command is neither "st" nor "rt".
    if (null == response)
      return null;
    
    return new ServiceResponse(HTTP_200, MIME_TEXT, response);
  }

}
