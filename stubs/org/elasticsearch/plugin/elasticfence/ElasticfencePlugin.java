// Stand-in for the Elasticfence access-control plugin (org.elasticsearch.plugin.elasticfence.ElasticfencePlugin)
// for Elasticsearch 5.1.2: a plain Plugin that adds nothing to the node.
package org.elasticsearch.plugin.elasticfence;

import org.elasticsearch.plugins.Plugin;

public class ElasticfencePlugin extends Plugin {
}
