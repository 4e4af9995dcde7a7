/*
 * Chooses the ElementData subclass for one JSON element from its "type" field and, for groups,
 * from its "groupType" field. The JSON and the caller's type string go unchanged to the chosen
 * constructor.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class ElementFactory {
    
    public static ElementData createElement(JSONObject json, String type) {
        String elementType = json.optString("type");
        
        if (elementType != null){
            // "input" gives InputQuestion and any other type gives plain ElementData. Within
            // groups, unrecognized groupType values become WidgetGroup.
            switch (elementType) {
                case "group": {
                    String groupType = json.optString("groupType");
                    if (groupType != null) {
                        switch (groupType) {
                            case "survey-item":
                                return new MandatoryElement(json, type);
                                
                            case "onboarding-list-item":
                                return new StyledWidgetGroup(json, type);

                            case "carousel":
                                return new CarouselStep(json, type);
                                
                            default:
                                return new WidgetGroup(json, type);
                        }
                    }
                    break;
                }
                case "input":
                    return new InputQuestion(json, type);
                default:
                    return new ElementData(json, type);
            }
        }
        return null;
    }
    
}
