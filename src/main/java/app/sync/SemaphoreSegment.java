package app.sync;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.internal.Segment;
import kotlinx.coroutines.internal.Symbol;

import app.sync.e_2;

import java.util.concurrent.atomic.AtomicReferenceArray;

final class SemaphoreSegment extends Segment<SemaphoreSegment> {
    private final AtomicReferenceArray slots;

    public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
        super(id, prev, pointers);
        // The slot array length and getNumberOfSlots() both come from e_2.f(), so every index
        // getNumberOfSlots() allows fits in slots.
        this.slots = new AtomicReferenceArray(e_2.f());
    }

    public final AtomicReferenceArray getSlots() {
        return this.slots;
    }

    @Override // Segment
    public int getNumberOfSlots() {
        return e_2.f();
    }

    @Override // Segment
    public void onCancellation(int index, Throwable cause, CoroutineContext context) {
        Symbol cancelledMarker = e_2.c();
        // A cancelled slot is overwritten with the cancellation marker before onSlotCleaned() runs.
        getSlots().set(index, cancelledMarker);
        onSlotCleaned();
    }

    @Override
    public String toString() {
        return "SemaphoreSegment[id=" + this.id + ", hashCode=" + hashCode() + ']';
    }
}
