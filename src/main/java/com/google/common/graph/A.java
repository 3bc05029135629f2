package com.google.common.graph;

// Static forwarders to the Iterable-returning successors/predecessors of a Network.
public abstract class A {
    public static Iterable b(Network network, Object node) {
        return network.successors(node);
    }
    public static Iterable a(Network network, Object node) {
        return network.predecessors(node);
    }
}
