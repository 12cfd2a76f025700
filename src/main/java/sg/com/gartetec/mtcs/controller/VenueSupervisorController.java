/*
 * Prunes one user's venue supervisor assignments in the local database.
 */
package sg.com.gartetec.mtcs.controller;

import android.util.Log;

import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;

import sg.com.gartetec.mtcs.BaseController;
import sg.com.gartetec.mtcs.Constants;
import sg.com.gartetec.mtcs.database.model.VenueSupervisor;

public class VenueSupervisorController extends BaseController {

  public VenueSupervisorController (ControllerHelper controllerHelper) {
    super(controllerHelper);
  }

  /**
   * Deletes the rows for tccUserNumber whose venue_supervisor_id is not in venueSupervisorIdList,
   * so only the listed assignments of that user remain and other users' rows are untouched. An
   * SQLException is logged, not rethrown.
   */
  public void delete(ArrayList<Long> venueSupervisorIdList, String tccUserNumber) {
    try {
      DeleteBuilder<VenueSupervisor, Long> deleteBuilderVenueSupervisor = getDatabaseHelper().getVenueSupervisorDao().deleteBuilder();
      deleteBuilderVenueSupervisor.where()
              .eq("tcc_user_number", tccUserNumber)
              .and().notIn("venue_supervisor_id", venueSupervisorIdList);
      getDatabaseHelper().getVenueSupervisorDao().delete(deleteBuilderVenueSupervisor.prepare());
    } catch (SQLException e) {
      Log.e(Constants.APPLICATION_TAG, e.getMessage());
    }
  }

}
