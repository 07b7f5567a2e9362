package app.sync;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.internal.Segment;
import kotlinx.coroutines.internal.Symbol;

import java.util.concurrent.atomic.AtomicReferenceArray;

final class SemaphoreSegment extends Segment<SemaphoreSegment> {
    private final AtomicReferenceArray slots;

    public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
        super(id, prev, pointers);
        // The slot array length and getNumberOfSlots() both come from SemaphoreKt.getSegmentSize(),
        // so every index getNumberOfSlots() allows fits in slots.
        this.slots = new AtomicReferenceArray(SemaphoreKt.getSegmentSize());
    }

    public final AtomicReferenceArray getSlots() {
        return this.slots;
    }

    @Override // Segment
    public int getNumberOfSlots() {
        return SemaphoreKt.getSegmentSize();
    }

    @Override // Segment
    public void onCancellation(int index, Throwable cause, CoroutineContext context) {
        Symbol cancelledMarker = SemaphoreKt.getCancelled();
        // A cancelled slot is overwritten with the cancellation marker before onSlotCleaned() runs.
        getSlots().set(index, cancelledMarker);
        onSlotCleaned();
    }

    @Override
    public String toString() {
        return "SemaphoreSegment[id=" + this.id + ", hashCode=" + hashCode() + ']';
    }
}
