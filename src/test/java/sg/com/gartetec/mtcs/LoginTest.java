package sg.com.gartetec.mtcs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import sg.com.gartetec.mtcs.activity.ChoosePunchTypeActivity;

public class LoginTest extends AppTest {

    @Test
    public void firstLoginFetchesTheSupervisorsDataAndOpensTheHub() {
        ChoosePunchTypeActivity hub = login(SUPERVISOR, SUPERVISOR_PASSWORD);

        assertEquals(2, hub.getControllerHelper().getMainController().getVenues().size());
    }
}
