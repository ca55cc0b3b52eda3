package com.fenvedex.jpa.criteria;

import javax.persistence.criteria.Root;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.Metamodel;

/**
 * A query root, written in FROM as "EntityName $n" followed by its joins; a correlated copy (of a
 * subquery) is written as the variable of the root it copies.
 */
final class RootImpl<X> extends FromImpl<X, X> implements Root<X> {

    RootImpl(Metamodel metamodel, EntityType<X> type) {
        super(metamodel, null, type);
    }

    RootImpl(RootImpl<X> root) {
        super(root);
    }

    @Override
    public EntityType<X> getModel() {
        return (EntityType<X>) super.getModel();
    }

    @Override
    void writeJpqlFrom(JpqlWriter out) {
        // A correlated copy already has its entity declared in the outer query, so only its
        // variable is written.
        if (!isCorrelated())
            out.write(getModel().getName()).write(" ");
        writeJpql(out);
        // Its joins follow after its own variable.
        super.writeJpqlFrom(out);
    }
}
