/*
 * Routes callback calls onto a target object, and the variant chooses the route. In callWith,
 * variant 3 builds a button through AuthActivity.createButton. Every other variant forwards a key,
 * a JSON payload and a Transformer to SessionManager.postAsync. combine always builds an input
 * field through AuthActivity.createInputField. The target must have the type the chosen path casts
 * to, or the call fails with ClassCastException.
 */
package unnamed;

import com.cyvevel.autodpi.auth.AuthActivity;

import org.json.JSONObject;

public final class AuthCallbackAdapter implements Invoker, Combiner {
   public final int variant;
   public final Object target;

   /**
    * Only target and variant are stored, and the remaining constructor arguments are discarded.
    */
   public AuthCallbackAdapter(int arity, Object target, Class type, String methodName, String methodDesc, int flags, int returnKind, int variant) {
      this.target = target;
      this.variant = variant;
   }

   @Override
   public Object callWith(String p1, Object p2, Callback p3) {
      switch (this.variant) {
         case 0:
            String key = p1;
            JSONObject payload = (JSONObject)p2;
            Transformer callback = (Transformer)p3;
            // Calling getClass makes a null key or payload throw NullPointerException before
            // anything is posted.
            key.getClass();
            payload.getClass();
            ((SessionManager)this.target).postAsync(key, payload, callback);
            return UnitValue.INSTANCE;
         case 1:
            String key1 = p1;
            JSONObject payload1 = (JSONObject)p2;
            Transformer cb1 = (Transformer)p3;
            key1.getClass();
            payload1.getClass();
            ((SessionManager)this.target).postAsync(key1, payload1, cb1);
            return UnitValue.INSTANCE;
         case 3:
            String title = p1;
            // Unboxing throws NullPointerException when p2 is null.
            boolean enabled = (Boolean)p2;
            ResultReceiver actionProvider = (ResultReceiver)p3;
            title.getClass();
            AuthActivity activity = (AuthActivity)this.target;
            int requestCode = AuthActivity.requestCode;
            return activity.createButton(title, enabled, actionProvider);
         default:
            String key2 = p1;
            JSONObject payload2 = (JSONObject)p2;
            Transformer cb2 = (Transformer)p3;
            key2.getClass();
            payload2.getClass();
            ((SessionManager)this.target).postAsync(key2, payload2, cb2);
            return UnitValue.INSTANCE;
      }
   }

   @Override
   public Object combine(Object p1, Object p2) {
      String title = (String)p1;
      // Any Number is accepted here, so a Long 129 arrives as the int 129.
      int inputType = ((Number)p2).intValue();
      AuthActivity activity = (AuthActivity)this.target;
      int requestCode = AuthActivity.requestCode;
      return activity.createInputField(title, inputType);
   }
}
