/*
 * Reads a menu XML document from a string into the shared CarDataModel singleton. parseXML clears
 * the current menu and custom warnings, then passes each top-level menu element to readMenu, which
 * sends each child start tag to its own reader. The readers write straight into the model as they
 * go: menu elements, routines, the routine offset and custom warnings are stored, and db, tasks,
 * rinfo and rbase entries are queued as ExtraFileData. The db reader compares builds against the
 * model's dbVersions map, which MobileAppUpdateXMLParser.readDB fills. All readers share the
 * inherited parser cursor, and each one is entered on its own start tag.
 */
package com.valvirex.iidcontrolbase.xml;

import com.valvirex.iidcontrolbase.data.CustomWarningData;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.MenuElementData;
import com.valvirex.iidcontrolbase.data.RoutineData;
import com.valvirex.iidcontrolbase.db.SQLDataModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*
* Menu file
*
* Parse the menu XML file.
*
*/
public class MenuFileXMLParser extends GapXMLParser
{
   /**
    * Returns true only when the document reaches END_DOCUMENT without an exception; any exception
    * gives false, including NumberFormatException from a missing or non-numeric attribute.
    */
   @Override
   public boolean parseXML(String result)
   {
      // The model is cleared before parsing starts, so a parse that fails partway leaves the items
      // read before the failure rather than the previous menu.
      CarDataModel.getSharedInstance().removeMenu();
      CarDataModel.getSharedInstance().getCustomWarnings().clear();

      boolean bReturn = false;
      try  
      {  //parse the result
         StringReader stringReader = new StringReader(result);
         // Namespace processing is off, so getName returns each tag name exactly as written,
         // including any prefix.
         parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
         parser.setInput(stringReader);
         
         // Only start tags are acted on here; text and end tags at the top level are passed over.
         while (parser.next() != XmlPullParser.END_DOCUMENT) 
         {
            int nEvent = parser.getEventType();  
            if (nEvent == XmlPullParser.START_TAG)
            {
               String strTag = parser.getName();
                                  
               // Any other top-level element is handed to skip() instead of being read as menu
               // data.
               if (strTag.equals("menu"))   
                  readMenu();
               else  //unknown tag, skip
                  skip(); 
            }
         } 
         bReturn = true;
      }  
      catch (Exception e) 
      {  
         bReturn = false;
      }  
      
      return bReturn;
   }

   /**
    * Entered on the menu start tag. The child readers below each stop on an END_TAG after their
    * own content, so the next END_TAG this loop meets is expected to close menu.
    */
   private void readMenu() throws XmlPullParserException, IOException
   {
      //loop to the end of the menu tag and read it
      while (parser.next() != XmlPullParser.END_TAG) 
      {  
         int nEvent = parser.getEventType(); 
         if(nEvent == XmlPullParser.START_TAG)
         {
            String strTag = parser.getName();
            
            // Tag names are matched case-sensitively, and any child not listed goes to skip().
            switch(strTag)
            {
               case "db":
               {
                  readDB();
                  break;
               }
               
               case "element":
               {
                  readElement();
                  break;
               }
               
               case "rinfo":
               {
                  readRInfo();
                  break;
               }
               
               case "rbase":
               {
                  readRBase();
                  break;
               }
               
               case "tasks":
               {
                  readTasks();
                  break;
               }
               
               case "routineData":
               {
                  readRoutineData();
                  break;
               }
               
               case "routineOffset":
               {
                  readRoutineOffset();
                  break;
               }

               case "warning":
               {
                  readWarning();
                  break;
               }
                  
               default:
               {
                  skip();
               }
            }
         }
      }
      
   }
   
   /**
    * Collects each routine child of a routineData element, sends other children to skip(), and
    * ends on the routineData end tag.
    */
   private void readRoutineData() throws XmlPullParserException, IOException
   {
     while(parser.next() != XmlPullParser.END_TAG)
     {
        int nEvent = parser.getEventType();
        if(nEvent == XmlPullParser.START_TAG)
        {
           String strTag = parser.getName();
           switch(strTag)
           {
              case "routine":
              {
                 readRoutine();
                 break;
              }
              default:
              {
                 skip();
              }
           }
        }
     }
  }

   private void readRoutineOffset() throws XmlPullParserException, IOException {
      // A missing val attribute passes null to parseInt, which throws NumberFormatException and
      // makes parseXML return false.
      String value = parser.getAttributeValue(null, "val");
      CarDataModel.getSharedInstance().setRoutineOffset(Integer.parseInt(value));

      // Nothing inside routineOffset is read; each nested event is handed to skip() until the
      // closing tag.
      while (parser.next() != XmlPullParser.END_TAG) {
         skip();
      }
   }

   private void readRoutine() throws XmlPullParserException,  IOException
   {
      RoutineData routineData = new RoutineData();
      // A missing routineId becomes an empty string, which parseInt rejects, so the parse fails
      // without it; the other three attributes are optional and set only when present.
      String routineId = parser.getAttributeValue(null, "routineId") != null ? parser.getAttributeValue(null, "routineId") : "";
      routineData.setRoutineID(Integer.parseInt(routineId));

      if(parser.getAttributeValue(null, "routineToolId") != null)
      {
         routineData.setRoutineToolID(Integer.parseInt(parser.getAttributeValue(null, "routineToolId")));
      }

      if(parser.getAttributeValue(null, "securityType") != null)
      {
         routineData.setSecurityType(Integer.parseInt(parser.getAttributeValue(null, "securityType")));
      }

      if(parser.getAttributeValue(null, "sessionLevel") != null)
      {
         routineData.setSessionLevel(Integer.parseInt(parser.getAttributeValue(null, "sessionLevel")));
      }

      // The routine is stored under its routineId text, so routineId="42" is keyed as "42", not as
      // the parsed integer.
      CarDataModel.getSharedInstance().getRoutines().put(routineId, routineData);
      while(parser.next() != XmlPullParser.END_TAG)
      {
         skip();
      }
  }
      
      private void readTasks() throws XmlPullParserException,  IOException
      {
         // Both IDs must be present to be used; if either is missing, both fall back to the fixed
         // pair 106 and 4, so a lone fileId is ignored.
         String strFileID = parser.getAttributeValue(null, "fileId"); 
         String strBuildID = parser.getAttributeValue(null, "buildId");
         if(strFileID == null || strBuildID == null)
         {
            strFileID = "106";
            strBuildID = "4";
         }
         
         // Non-numeric IDs still throw here and fail the whole parse.
         ExtraFileData extraFile = new ExtraFileData(Integer.parseInt(strFileID), Integer.parseInt(strBuildID), ExtraFileData.FILE_TYPE_TASK); 
         CarDataModel.getSharedInstance().getExtraFiles().add(extraFile);
         while(parser.next() != XmlPullParser.END_TAG)
            skip();
      }
   
   private void readElement() throws XmlPullParserException,  IOException
   {
      // Child tags may come in any order, because the element is stored only after its end tag is
      // reached.
      MenuElementData menuElement = new MenuElementData();
      while(parser.next() != XmlPullParser.END_TAG)
      {
         int nEvent = parser.getEventType();
         if(nEvent == XmlPullParser.START_TAG)
         {
            String strTag = parser.getName();
            switch(strTag)
            {
               case "id":
               {
                  // Each recognised child's content is read through the inherited readInt or
                  // readText helper and passed to the matching setter.
                  menuElement.setElementID(readInt());
                  break;
               }
                  
               case "child":
               {
                  menuElement.setElementChild(readInt());
                  break;
               }
                  
               case "parent":
               {
                  menuElement.setElementParent(readInt());
                  break;
               }
                  
               case "ctype":
               {
                  menuElement.setElementChildType(readInt());
                  break;
               }
                  
               case "type":
               {
                  menuElement.setElementType(readInt());
                  break;
               }
               
               case "title":
               {
                  menuElement.setElementTitle(readText());
                  break;
               }
               
               case "order":
               {
                  menuElement.setElementOrder(readInt());
                  break;
               }
               
               case "param":
               {
                  menuElement.setElementParam(readInt());
                  break;
               }
                  
               case "aparam":
               {
                  menuElement.setElementAppParam(readInt());
                  break;
               }
                  
               case "ecucode":
               {
                  menuElement.setElementEcu(readText());
                  break;
               }
               
               case "menuedit":
               {
                  menuElement.setElementEditableType(readInt());
                  break;
               }
                  
               default: 
               {
                  skip();
               }
            }
         }  
      } 
      // The element is registered under whatever ID was set; without an id child it goes under the
      // ID a new MenuElementData starts with.
      CarDataModel.getSharedInstance().setMenuElement(menuElement, menuElement.getElementID());
   }

   private void readDB() throws XmlPullParserException,  IOException
   {
      //read in the database info
      String strAppVersion = ""; 
      // strAppVersion stays empty when version is absent, and the parseInt below then throws,
      // failing the parse.
      if(parser.getAttributeValue(null, "version") != null)
         strAppVersion = parser.getAttributeValue(null, "version");     

      SQLDataModel.closeDatabase();
      int nCurrentBuild = SQLDataModel.getBuildForVersion(GlobalFunctions.appContext, Integer.parseInt(strAppVersion));
      // dbVersions is keyed by the version text, so the lookup uses the raw attribute string that
      // MobileAppUpdateXMLParser.readDB also uses as its key.
      Integer nAvailBuild = CarDataModel.getSharedInstance().getDbVersions().get(strAppVersion); //get the available build.

      //if the database does not exist or it has a lower build than the one available, add it to the extraFiles array
      if( (nCurrentBuild == 0) || (nAvailBuild != null && nCurrentBuild < nAvailBuild.intValue()) )
      {
         //add an entry to be downloaded
         ExtraFileData extraFile = new ExtraFileData(Integer.parseInt(strAppVersion), nCurrentBuild, ExtraFileData.FILE_TYPE_DB); 
         // Example: installed build 10 with available build 12 queues a download carrying build
         // 10. Installed 12 with available 12 queues nothing. A version missing from dbVersions is
         // queued only when the installed build is 0.
         CarDataModel.getSharedInstance().getExtraFiles().add(extraFile);
      }
         
      
      while(parser.next() != XmlPullParser.END_TAG)
         skip(); 
      
   }

   private void readRInfo() throws XmlPullParserException,  IOException
   {
      String strFileID = parser.getAttributeValue(null, "fileId") != null ? parser.getAttributeValue(null, "fileId") : "";
      String strBuildID = parser.getAttributeValue(null, "buildId") != null ? parser.getAttributeValue(null, "buildId") : "";
      String strPlat = parser.getAttributeValue(null, "plat") != null ? parser.getAttributeValue(null, "plat") : "";
      
      // Missing attributes become empty parts: plat A, fileId 12 and buildId 3 give
      // Reflash_Info_A_12_3.XML, while no attributes give Reflash_Info___.XML.
      String strFilename = String.format("Reflash_Info_%s_%s_%s.XML", strPlat, strFileID, strBuildID);
      ExtraFileData extraFile = new ExtraFileData(strFilename, ExtraFileData.FILE_TYPE_ASSEMBLY);
      CarDataModel.getSharedInstance().getMainReflashFiles().add(extraFile);
      // Listeners are notified as each reflash file is added, so one parse can notify them several
      // times.
      CarDataModel.getSharedInstance().notifyListeners(CarEvent.REFLASH_UPDATE);

      while(parser.next() != XmlPullParser.END_TAG)
         skip();
   }
   
   private void readRBase() throws XmlPullParserException,  IOException
   {
      String strFileID = parser.getAttributeValue(null, "fileId") != null ? parser.getAttributeValue(null, "fileId") : "";
      String strBuildID = parser.getAttributeValue(null, "buildId") != null ? parser.getAttributeValue(null, "buildId") : "";
      // type is optional and defaults to 0; when present it is passed straight through as the file
      // type, unlike rinfo, which always uses FILE_TYPE_ASSEMBLY.
      int nFileType = parser.getAttributeValue(null, "type") != null ? Integer.parseInt(parser.getAttributeValue(null, "type")) : 0;
      
      // fileId 12 with buildId 3 gives 12_3.xml; missing attributes leave empty parts around the
      // underscore.
      String strFilename = String.format("%s_%s.xml", strFileID, strBuildID);
      ExtraFileData extraFile = new ExtraFileData(strFilename, nFileType); 
      CarDataModel.getSharedInstance().getMainReflashFiles().add(extraFile);
      CarDataModel.getSharedInstance().notifyListeners(CarEvent.REFLASH_UPDATE);
      
      while(parser.next() != XmlPullParser.END_TAG)
         skip();
   }
   
   private void readWarning() throws XmlPullParserException,  IOException {
      String strID = parser.getAttributeValue(null, "id") != null ? parser.getAttributeValue(null, "id") : "";
      String strName = parser.getAttributeValue(null, "name") != null ? parser.getAttributeValue(null, "name") : "";
      String strNameFr = parser.getAttributeValue(null, "name_fr") != null ? parser.getAttributeValue(null, "name_fr") : "";
      // An absent or empty name_fr falls back to name, so the French name is filled whenever name
      // is given.
      if (strNameFr.isEmpty()) {
         strNameFr = strName;
      }

      CustomWarningData warningData = new CustomWarningData();
      // An absent id becomes an empty string, and parseInt then throws, so each warning needs an
      // id for the parse to succeed.
      warningData.setWarningId(Integer.parseInt(strID));
      warningData.setName(strName);
      warningData.setNameFr(strNameFr);
      // The warning is keyed by its id text in the collection that parseXML cleared before parsing
      // began.
      CarDataModel.getSharedInstance().getCustomWarnings().put(strID, warningData);
      
      //read to the end of the warning
      while(parser.next() != XmlPullParser.END_TAG)
         skip();
   }


}
