package app.actiondata;

import static org.junit.Assert.assertEquals;

import app.network.ApiClientTest;

import com.quaridor.ccmd.ui.AppHarness;
import com.quaridor.ccmd.ui.AppTestCase;

import java.util.List;

import org.junit.Test;

/** Offers and balances as the server answers them, shaped as the load dispatcher shapes every success. */
public class OfferShapingTest extends AppTestCase {

    @Test
    public void offersAreRankedAndTheirRequirementsSummed() throws Exception {
        JsonData shaped = OfferDataManipulator.manipulateServiceResponse("GETOFFERSBYCATEGORY",
                new ApiResponse(ApiClientTest.get(server, "offers")), null);
        List<JsonData> offers = shaped.getList("offers");
        assertEquals("O2", offers.get(0).getString("offerId"));
        assertEquals("Yes", offers.get(0).getPathValue("derivedData.allRequirementsMet"));
        assertEquals("O1", offers.get(1).getString("offerId"));
        assertEquals("No", offers.get(1).getPathValue("derivedData.allRequirementsMet"));
    }

    @Test
    public void balancesArePinnedAndConvertedPerParticipant() throws Exception {
        AppHarness.start(server, true);
        String account = server.addMember("b@example.com", "secret1", 1230);
        String answer = ApiClientTest.get(server, "members/" + account + "/balances", "Authorization", "Bearer " + server.tokenFor(account));
        JsonData shaped = OfferDataManipulator.manipulateServiceResponse("GETMEMBERBALANCE", new ApiResponse(answer), null);
        assertEquals("49004", shaped.getPathValue("derivedData.sortedRewardsByParticipants[0].participantUdk"));
        // 1230 points, capped at 1000, make two whole units of 500 points worth 5 each; 230 carry over
        JsonData converted = shaped.getObject("derivedData").getObject("POINTS").getObject("rewardsByParticipant").getObject("49004");
        assertEquals(10.0, converted.getDouble("conversion.redeemableAmount"), 0);
        assertEquals(230, converted.getInt("conversion.progress", 0));
    }
}
