/*
 * Forwards at most n operations to the first successor, taking them in the iteration order of the
 * input set.
 */
package cz.dalteza.inplan.planning.mokos;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import cz.dalteza.inplan.util.Tuple;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

public class RandomNFilter extends Processor {

    private int n = 1;

    public void setN(int n) {
        // n must be at least 1, and it defaults to 1.
        Preconditions.checkArgument(n >= 1);
        this.n = n;
    }

    public int getN() {
        return n;
    }

    @Override
    public Tuple<Processor, Set<Operation>> process(Set<Operation> ops) {
        Set<Operation> res;
        if (ops.isEmpty()) {
            // An empty input yields an immutable empty set.
            res = Collections.emptySet();
        } else {
            res = Sets.newHashSet();
            Iterator<Operation> it = ops.iterator();
            // With n set to 3 and only 2 operations, both pass.
            for (int i = 0; i < n && it.hasNext(); i++) {
                res.add(it.next());
            }
        }
        return Tuple.create(getDefaultSuccessor(), res);
    }

}
