package com.google.common.graph;

// Static forwarders to the Iterable-returning successors/predecessors of a ValueGraph.
public abstract class C {
    public static Iterable b(ValueGraph graph, Object node) {
        return graph.successors(node);
    }
    public static Iterable a(ValueGraph graph, Object node) {
        return graph.predecessors(node);
    }
}
