package app.sync;

import B2.g_2;

import Y2.C_2;
import Y2.F_2;

import app.sync.e_2;

import java.util.concurrent.atomic.AtomicReferenceArray;

final class SemaphoreSegment extends C_2 {
    private final AtomicReferenceArray slots;

    public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
        super(id, prev, pointers);
        // The slot array length and n() both come from e_2.f(), so every index n() allows fits in
        // slots.
        this.slots = new AtomicReferenceArray(e_2.f());
    }

    public final AtomicReferenceArray getSlots() {
        return this.slots;
    }

    @Override // Y2.C_2
    public int n() {
        return e_2.f();
    }

    @Override // Y2.C_2
    public void o(int index, Throwable cause, g_2 context) {
        F_2 cancelledMarker = e_2.c();
        // A cancelled slot is overwritten with the cancellation marker before p() runs.
        getSlots().set(index, cancelledMarker);
        p();
    }

    @Override
    public String toString() {
        return "SemaphoreSegment[id=" + this.j + ", hashCode=" + hashCode() + ']';
    }
}
