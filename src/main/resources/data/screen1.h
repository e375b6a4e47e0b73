1        
        
        
        
        
        
    B   
  AABAB 
