/*
 * Reports whether more than 5% of the maximum heap is unused; for example, 250 MB used of 256 MB
 * leaves about 2.3%, so it returns false.
 */
package sale.shop.app.firebasetutorials1_clientside.helper;

public class MemoryHelper {

    public static boolean isEnoughMemoryAvailable(){
        long max= Runtime.getRuntime().maxMemory();
        long usedMem= Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        float percentAvailable=(1f - (float)usedMem / (float)max) * 100f;

        if(percentAvailable<=5){
            return false;
        }else {
            return true;
        }
    }
}
