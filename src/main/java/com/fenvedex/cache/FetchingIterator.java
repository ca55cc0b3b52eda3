/*
 * Passes rows from its input through unchanged, and for each row hands the object and set
 * references held in the registers to the transaction's fetch state, or marks every register
 * unfetched when there is none.
 */
package com.fenvedex.cache;

public final class FetchingIterator implements QueryIterator {
    final QueryContext transaction;
    QueryState state;
    final QueryIterator input;
    final Register[] registers;

    public FetchingIterator(final QueryContext transaction, final QueryIterator input,
                            final Register[] registers) {
        this.transaction = transaction;
        this.input = input;
        this.registers = registers;
    }

    public void open() {
        // The fetch state is taken once per open, so all rows of this run use the same state.
        state = transaction.getFetchState();
        input.open();
    }

    public boolean advance() {
        if (!input.advance())
            return false;
        for (Register reg : registers) {
            Value val = reg.getValue();
            // Other value kinds are ignored; only set references mark their register as fetched.
            if (state != null) {
                if (val instanceof ObjectRef)
                    state.addObject(val);
                else if (val instanceof SetValueRef) {
                    final SetValueRef setRef = (SetValueRef) val;
                    state.addSet(setRef);
                    reg.markFetched();
                }
            }
            else
                reg.markUnfetched();
        }
        return true;
    }

    public final void close() {
        input.close();
        for (Register reg : registers)
            reg.close();
        state = null;
    }
}
