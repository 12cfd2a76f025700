/*
 * Subclasses keep the helper that created them and ask it for the DatabaseHelper on every call, so
 * a controller holds no database reference of its own and follows whatever the helper returns.
 */
package sg.com.gartetec.mtcs;

import sg.com.gartetec.mtcs.controller.ControllerHelper;
import sg.com.gartetec.mtcs.database.DatabaseHelper;

/**
 * Base of the controllers: each is built with the ControllerHelper that hands it out, and reaches
 * the database through that helper.
 */
public class BaseController {
    private ControllerHelper controllerHelper;

    public BaseController(ControllerHelper controllerHelper) {
        this.controllerHelper = controllerHelper;
    }

    public ControllerHelper getControllerHelper() {
        return controllerHelper;
    }

    public DatabaseHelper getDatabaseHelper() {
        return controllerHelper.getDatabaseHelper();
    }
}
