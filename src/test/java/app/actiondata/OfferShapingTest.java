package app.actiondata;

import static org.junit.Assert.assertEquals;

import app.network.ApiClientTest;
import app.rewards.RewardDataProcessor;

import com.quaridor.ccmd.ui.AppHarness;
import com.quaridor.ccmd.ui.AppTestCase;

import java.util.List;

import org.json.JSONObject;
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

    @Test
    public void anOfferWithAPriorityLeadsTheMergedRewards() throws Exception {
        // content with an offer priority page: offer B2 ranks first
        JSONObject project = AppHarness.project();
        project.getJSONArray("children").put(new JSONObject("{\"type\":\"ContainerVertical\",\"name\":\"AppOfferUdkAttributes\",\"children\":[{\"type\":\"ContainerVertical\","
                + "\"name\":\"PriorityContainer\",\"children\":[{\"type\":\"ContainerVertical\",\"name\":\"AppOfferUdkAttributesContainer\",\"children\":[{\"type\":\"Label\",\"name\":\"B2\",\"value\":\"1\"}]}]}]}"));
        AppHarness.serve(server, project);
        new AppHarness(server.baseUrl(), server.baseUrl() + "content");
        JsonData balance = new JsonData("{\"rewardDetails\":{\"rewardOffers\":["
                + "{\"offerUdk\":\"A1\",\"attributionUdk\":\"X\",\"totalRewards\":\"5\",\"redeemableRewards\":\"5\",\"unRedeemableRewards\":\"0\"},"
                + "{\"offerUdk\":\"B2\",\"attributionUdk\":\"Y\",\"totalRewards\":\"1\",\"redeemableRewards\":\"1\",\"unRedeemableRewards\":\"0\"}]}}");
        JsonData shaped = RewardDataProcessor.Companion.processBalanceData(balance);
        assertEquals("Y", shaped.getPathValue("derivedData.sortedRewardsByOffer[0].attributionUdk"));
        assertEquals("X", shaped.getPathValue("derivedData.sortedRewardsByOffer[1].attributionUdk"));
    }
}
