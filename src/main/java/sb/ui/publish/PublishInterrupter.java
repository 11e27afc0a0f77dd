/*
 * Interrupt callback for the publishing progress indicator. When the user interrupts, it asks the
 * online publisher to cancel, if one was supplied, and then hides the indicator.
 */
package sb.ui.publish;

import sb.biz.publish.OnlinePublisher;
import sb.util.InterruptListener;
import sb.util.ProgressIndicator;

class PublishInterrupter implements InterruptListener {

    private final OnlinePublisher publisher;
    private final ProgressIndicator indicator;

    /**
     * Creates the interrupter.
     *
     * @param indicator progress indicator
     * @param publisher online publisher
     */
    PublishInterrupter(ProgressIndicator indicator, OnlinePublisher publisher) {
        this.publisher = publisher;
        this.indicator = indicator;
    }

    /**
     * Interrupt handler.
     */
    public void interrupt() {
        // A null publisher is allowed, and the indicator is still hidden in that case.
        if (publisher != null) {
            publisher.cancelPublish();
        }
        indicator.hide();
    }
}
