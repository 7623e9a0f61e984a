/*
 * Akka actor that walks one directory for each String message it receives. It sends every
 * subdirectory back to the sender as a plain String, so the sender can dispatch it again, and
 * every file to parse as a FileToIndex. Any other message type is passed to unhandled.
 */
package com.dalteria.scanner.archive;

import akka.actor.UntypedActor;

import com.dalteria.scanner.akka.business.filesystem.FileParserRetriever;
import com.dalteria.scanner.akka.to.filesystem.FileToIndex;
import com.dalteria.util.RootURL;


public class ArchiveScannerPathActor extends UntypedActor {

    /**
     * Supplies both the file listing and the collection whose mapped URLs give the domain.
     */
    FileParserRetriever retriever;

    public ArchiveScannerPathActor(FileParserRetriever fileParserRetriever){
        this.retriever = fileParserRetriever;
    }



    @Override
    public void onReceive(Object message) throws Exception {
        if(message instanceof String){

            /**
             * Get the new files that to index
             */

            FileToIndex fileToIndex = retriever.fetchAllFilesToIndex((String) message);
            if (fileToIndex.hasDirectory()) {

                /**
                 * Loop all the directory
                 */
                for (String dir : fileToIndex.getAllDirectorys()) {

                    /**
                     * Send the directory for processing again
                     */
                    getSender().tell(dir, getSelf());
                }
            }

            /**
             * Send each file to parse back to the sender, with its mapped domain
             */
            for (String fileToIndexPath : fileToIndex.getFilesToParse()) {
                FileToIndex fti = new FileToIndex(fileToIndexPath);

                // The lookup uses the scanned path, not the file's, so every file from one message
                // gets the same domain.
                String domain = RootURL.getDomainMapping(this.retriever.getCollection().getMappedUrls(), fileToIndex.getPath());

                // A null or empty mapping leaves the domain unset rather than storing an empty
                // value.
                if (domain != null && !domain.equals("")) {
                    fti.setDomain(domain);
                }
                getSender().tell(fti, getSelf());
            }

        }
        else {
            unhandled(message);
        }
    }
}
