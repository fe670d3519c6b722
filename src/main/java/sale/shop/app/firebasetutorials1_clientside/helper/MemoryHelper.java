package sale.shop.app.firebasetutorials1_clientside.helper;

public class MemoryHelper {

    public static boolean isEnoughMemoryAvailable(){
        long max= Runtime.getRuntime().maxMemory();
        long freeMem= Runtime.getRuntime().totalMemory();
        float percentAvailable=(1f - (float)freeMem / (float)max) * 100f;

        if(percentAvailable<=5){
            return false;
        }else {
            return true;
        }
    }
}
