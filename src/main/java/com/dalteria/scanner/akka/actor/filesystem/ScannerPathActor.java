/*
 * Expands one directory path into messages for the sender. The retriever lists the directory's
 * contents. Each subdirectory path goes back as a String to be scanned in turn, and each file to
 * parse goes back as its own FileToIndex.
 */
package com.dalteria.scanner.akka.actor.filesystem;

import akka.actor.UntypedActor;

import com.dalteria.scanner.akka.business.filesystem.FileParserRetriever;
import com.dalteria.scanner.akka.to.filesystem.FileToIndex;
import com.dalteria.util.RootURL;

import java.util.List;

public class ScannerPathActor extends UntypedActor {
  FileParserRetriever retriever;

  public ScannerPathActor(FileParserRetriever retriever) {
    this.retriever = retriever;
  }

  @Override
  public void onReceive(Object message) throws Exception {
    if (message instanceof String) {
      FileToIndex postFileWithDirectory = retriever.fetchAllFilesToIndex((String) message);
      if (postFileWithDirectory.hasDirectory()) {
          List<String> dirList = postFileWithDirectory.getAllDirectorys();
          for (String key : dirList) {
            getSender().tell(key, getSelf());
          }
      }
      List<String> files = postFileWithDirectory.getFilesToParse();
      for(String file: files){
        FileToIndex fileToIndex = new FileToIndex(file);
        // The mapping is looked up from the directory's path, not the file's, so every file in one
        // directory gets the same domain.
        String domain = RootURL.getDomainMapping(retriever.getCollection().getMappedUrls(), postFileWithDirectory.getPath());
        if(domain!=null&&!domain.equals("")){
          fileToIndex.setDomain(domain);
        }
        getSender().tell(fileToIndex, getSelf());
      }
    } else {
      unhandled(message);
    }
  }

}
