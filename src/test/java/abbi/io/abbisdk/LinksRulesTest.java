/*
 * Checks, with no SDK started, how SafeStartAction reads a link built by LinksTest.safeStart and
 * how PromotionRouter.resolve maps a link to a campaign in PromotionStore. The store holds only
 * campaign 103, read from the stub data. Links naming 103 resolve to it, while links naming
 * another id, or no campaign, resolve to null.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;

import abbi.io.abbisdk.model.WMPromotionObject;

import static abbi.io.abbisdk.LinksTest.safeStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** What safe-start links carry, and how a link resolves to the campaign it names. */
@RunWith(RobolectricTestRunner.class)
public class LinksRulesTest {

    @Test
    public void safeStartLinksGiveTheirDataAndResolveToTheirCampaign() throws Exception {
        SafeStartAction action = new SafeStartAction(safeStart(new JSONObject().put("promotion_id", "103")
                .put("url", "example://help").put("ctaInternalPackageEnabled", true)));
        assertEquals("103", action.getPromotionId());
        assertEquals("example://help", action.getUrl());
        // No step: the walkthrough starts at its beginning; no package given: the link stays in the host app.
        assertEquals(-1, action.getStepId());
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), action.getCtaInternalPackage());
        // A payload that is not valid base64 JSON gives a null promotion id rather than an
        // exception.
        assertNull(new SafeStartAction("abbi://safestart/not-json").getPromotionId());

        // The id and name are set on the stub content so that the router finds 103 and has a name
        // to return.
        JSONObject content = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/campaigns/103.json"))))
                .put("_id", "103").put("name", "Main screen");
        PromotionStore.getInstance().setPromotions(new ArrayList<>(Collections.singletonList(WMPromotionObject.promotionWithData(content))));
        PromotionRouter.RouteTarget target = PromotionRouter.resolve(safeStart(new JSONObject().put("promotion_id", "103")));
        assertEquals("Main screen", target.getName());
        // A target resolved from a safe-start link is expected to carry ImageUrls.connectedSwtIcon
        // as its route.
        assertEquals(ImageUrls.connectedSwtIcon, target.getRoute());
        assertEquals("Main screen", PromotionRouter.resolve("abbi://promotion/103").getName());
        assertNull(PromotionRouter.resolve(safeStart(new JSONObject().put("promotion_id", "999"))));
        assertNull(PromotionRouter.resolve("abbi://close"));
    }
}
