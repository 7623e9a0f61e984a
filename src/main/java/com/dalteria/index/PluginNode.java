/*
 * Embedded Elasticsearch node that loads a fixed set of five plugin classes: scripting, Netty 4
 * transport, reindex, SQL and security.
 */
package com.dalteria.index;

import java.util.Arrays;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.reindex.ReindexPlugin;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.internal.InternalSettingsPreparer;
import org.elasticsearch.plugin.elasticfence.ElasticfencePlugin;
import org.elasticsearch.plugin.nlpcn.SqlPlug;
import org.elasticsearch.script.groovy.GroovyPlugin;
import org.elasticsearch.transport.Netty4Plugin;

class PluginNode extends Node{
    public PluginNode(Settings preparedSettings) {
        // The environment is built from the given settings with null as the second argument.
        // Plugins are passed by class, not as instances.
        super(InternalSettingsPreparer.prepareEnvironment(preparedSettings, null),
        		Arrays.asList(GroovyPlugin.class, 
                      Netty4Plugin.class,
                      ReindexPlugin.class,
                      SqlPlug.class,
                      ElasticfencePlugin.class)
        		);
    }
}
