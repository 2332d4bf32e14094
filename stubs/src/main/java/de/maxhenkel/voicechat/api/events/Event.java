// Stand-in for Simple Voice Chat's event; a cancellable event's cancel() answers true.
package de.maxhenkel.voicechat.api.events;

public interface Event {
    boolean isCancellable();

    boolean cancel();

    boolean isCancelled();
}
