// Stand-in for Forge's Event: the base of the events on the bus, which can be cancelled.
package net.minecraftforge.eventbus.api;

public class Event {
    private boolean canceled;

    /**
     * Works on any event here; Forge throws UnsupportedOperationException when the event is not
     * cancelable.
     */
    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
