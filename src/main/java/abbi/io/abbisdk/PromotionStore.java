/*
 * Keeps the promotion data the SDK shares between screens in one object that getInstance creates
 * on its first call. Callers fill its lists through the setters, and findElement, findPromotion
 * and updatePromotion then read or change those lists in place. The steps list starts empty, while
 * promotions, elements and the two screen-item lists stay null until their setter is called.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared holder of the loaded promotions, elements, captured items and screen items.
 */
public class PromotionStore {

    public static PromotionStore instance;
    public ArrayList<CapturedItem> steps = new ArrayList<>();
    public ArrayList<WMPromotionObject> promotions;
    public List<ElementHolder> elements;
    public List<ScreenGoal> visibleItems;
    public List<ScreenGoal> hiddenItems;

    public static PromotionStore getInstance() {
        if (instance == null) {
            instance = new PromotionStore();
        }
        return instance;
    }


    /**
     * Walks the elements in order and returns the first holder whose element id equals elementId.
     * Null entries and entries with a null id are skipped. It returns null for a null id, an unset
     * list, or no match.
     */
    public ElementHolder findElement(String elementId) {
        if(elementId == null)
            return null;
        if(elements != null) {
            for(int i = 0; i < elements.size(); i++) {
                ElementHolder element = elements.get(i);
                if(element != null && element.getElement().getId() != null && element.getElement().getId().equals(elementId)) {
                    return elements.get(i);
                }
            }
        }
        return null;
    }
    public ArrayList<CapturedItem> getSteps() {
        return steps;
    }



    /**
     * Puts updatedPromotion at the same index as the first promotion with an equal id and then
     * stops, so the list order and size stay the same. If the list is unset or no id matches,
     * nothing changes and nothing is added.
     */
    public void updatePromotion(WMPromotionObject updatedPromotion) {
        if(promotions == null) return;
        for(int i = 0 ; i< promotions.size() ; i++) {
            if(promotions.get(i).getPromotionId().equals(updatedPromotion.getPromotionId())) {
                promotions.set(i, updatedPromotion);
                break;
            }
        }
    }

    public void setSteps(ArrayList<CapturedItem> steps) {
        this.steps = steps;
    }

    public void setElements(List<ElementHolder> elements) {
        this.elements = elements;
    }
    /**
     * Linear search that returns the first promotion whose id equals promotionId. It returns null
     * when the list is unset or no entry matches.
     */
    public WMPromotionObject findPromotion(String promotionId) {
        if(promotions == null) return null;
        for(WMPromotionObject promotion : promotions) {
            if (promotion.getPromotionId().equals(promotionId)) {
                return promotion;
            }
        }
        return null;
    }
    public List<ElementHolder> getElements() {
        return elements;

    }
    public void setPromotions(ArrayList<WMPromotionObject> promotions) {
        this.promotions = promotions;
    }

    public void setVisibleItems(List<ScreenGoal> visibleItems) {
        this.visibleItems = visibleItems;
    }

    public List<ScreenGoal> getVisibleItems() {
        return visibleItems;
    }

    public void setHiddenItems(List<ScreenGoal> hiddenItems) {
        this.hiddenItems = hiddenItems;
    }

    public ArrayList<WMPromotionObject> getPromotions() {
        return promotions;
    }

    public List<ScreenGoal> getHiddenItems() {
        return hiddenItems;
    }
}
