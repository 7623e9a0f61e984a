// Stand-in for org.welnorix.clustering.lingo.LingoClusteringAlgorithm, the Carrot2 3.x API under another
// package: names org.carrot2.clustering.lingo.LingoClusteringAlgorithm, which the controller runs.
package org.welnorix.clustering.lingo;

public class LingoClusteringAlgorithm {
}
