/*
 * Declares one accept overload per view type, so an implementer handles each type in its own
 * method.
 */
package abbi.io.abbisdk;

public interface MappedViewListener {
    void accept(BubbleLayout bubbleLayout);
    void accept(GuideView guideView);
    void accept(ProgressTrackerView progressTrackerView);
    void accept(CaptionView captionView);
    void accept(StepEditPanel stepEditPanel);
}
